package com.drametia.mole.projectfile.file;

public class ProjectContentService {
}
