package com.drametia.atom.cost.extend.AccessControl;

public class ProjectAccountHandler {
}
