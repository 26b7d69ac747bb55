package com.drametia.atom.shell.survey;

public class SurveyComposite {
}
