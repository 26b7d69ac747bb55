package com.drametia.atom.transfer.project.model;

public class ProjectDataModel {
}
