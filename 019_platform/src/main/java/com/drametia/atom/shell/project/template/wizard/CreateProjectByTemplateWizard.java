package com.drametia.atom.shell.project.template.wizard;

public class CreateProjectByTemplateWizard {
}
