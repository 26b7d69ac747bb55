package com.drametia.mole.persistent.inf;

public class ProjectCryptManager {
}
