package com.drametia.basic.ui.treenode;

/** Base of the builders that turn data into TreeNode trees (each subclass builds its own data). */
public class TreeNodeBuilder {
}
