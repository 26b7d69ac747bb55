package com.drametia.atom.shell.frame.views;

public class ProjectDetailViewUtil {
}
