package com.drametia.atom.shell.frame.views;

public interface IViewNeedRefresh {
}
