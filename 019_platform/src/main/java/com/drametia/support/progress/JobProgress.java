package com.drametia.support.progress;

public class JobProgress implements IProgressTool {
}
