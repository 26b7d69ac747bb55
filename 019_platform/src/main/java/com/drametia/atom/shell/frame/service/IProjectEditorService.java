package com.drametia.atom.shell.frame.service;

public interface IProjectEditorService {
}
