package com.drametia.atom.core.costintf;

public interface IProjectParam {
}
