package com.drametia.mole.projectfile.constant;

public class ProjectFileConstant {
}
