package com.drametia.atom.shell.project.search;

public class CostItemSearchDialog {
}
