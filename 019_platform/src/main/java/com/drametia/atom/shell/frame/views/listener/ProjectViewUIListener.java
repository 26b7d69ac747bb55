package com.drametia.atom.shell.frame.views.listener;

public class ProjectViewUIListener {
}
