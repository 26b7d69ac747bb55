package com.drametia.mole.persistent.project.persist;

public class ProjectSurveyPersist {
}
