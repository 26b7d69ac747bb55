package com.drametia.mole.persistent.inf;

public interface IProjectCrypt {
}
