package com.drametia.atom.shell.util.grid.dataviewer;

public class ListingDataViewer {
}
