package com.drametia.atom.shell.project;

public class OpenProjectListDialog {
}
