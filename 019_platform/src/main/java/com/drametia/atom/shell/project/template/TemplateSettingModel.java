package com.drametia.atom.shell.project.template;

public class TemplateSettingModel {
}
