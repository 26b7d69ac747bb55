package com.drametia.atom.shell.project.material;

public class SimpleViewPolicyDialog {
}
