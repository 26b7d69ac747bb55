package com.drametia.atom.shell.util.inf;

public interface IExpandExtend {
}
