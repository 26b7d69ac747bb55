package com.drametia.atom.shell.frame.CTabItem.projecttree;

public class ProjectTreeComposite {
}
