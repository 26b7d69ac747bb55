package com.drametia.mole.persistent.project.common.persist;

public class ProjectExtendPersist {
}
