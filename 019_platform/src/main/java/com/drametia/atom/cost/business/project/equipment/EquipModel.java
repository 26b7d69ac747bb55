package com.drametia.atom.cost.business.project.equipment;

public class EquipModel {
}
