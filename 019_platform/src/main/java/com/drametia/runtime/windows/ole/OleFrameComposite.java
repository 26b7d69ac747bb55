package com.drametia.runtime.windows.ole;

public class OleFrameComposite {
}
