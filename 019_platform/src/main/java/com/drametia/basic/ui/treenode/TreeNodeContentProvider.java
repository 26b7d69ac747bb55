package com.drametia.basic.ui.treenode;

public class TreeNodeContentProvider {
}
