package com.drametia.atom.shell.flatsumcostview;

public class FeeSurveyManager {
}
