package com.drametia.mole.commonservice.falleffect.model;

public class JXCondition {
}
