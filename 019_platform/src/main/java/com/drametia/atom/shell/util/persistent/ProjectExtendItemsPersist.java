package com.drametia.atom.shell.util.persistent;

public class ProjectExtendItemsPersist {
}
