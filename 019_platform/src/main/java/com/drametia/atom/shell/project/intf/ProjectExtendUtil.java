package com.drametia.atom.shell.project.intf;

public class ProjectExtendUtil {
}
