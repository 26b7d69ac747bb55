package com.drametia.mole.zbfx.manager;

public class Entity {
}
