package com.drametia.support.progress;

public interface IProgressTool {
}
