package com.drametia.atom.core.costintf;

public interface ICheckPolicyInf {
}
