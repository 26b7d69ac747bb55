package com.drametia.support.progress;

public class DefaultProgressTool implements IProgressTool {
}
