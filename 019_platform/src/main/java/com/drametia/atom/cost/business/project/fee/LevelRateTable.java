package com.drametia.atom.cost.business.project.fee;

public class LevelRateTable implements IRateTable {
}
