package com.drametia.basic.ui.widget.inject;

public interface IHInjectProvider {
}
