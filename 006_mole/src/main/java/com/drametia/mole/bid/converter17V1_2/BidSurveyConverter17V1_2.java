package com.drametia.mole.bid.converter17V1_2;

public class BidSurveyConverter17V1_2 {
}
