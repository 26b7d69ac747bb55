package com.drametia.atom.shell.project.check;

public class CheckResultDataViewer {
}
