package com.drametia.atom.shell.project.material.support;

public class MaterialCodeEditingSupport {
}
