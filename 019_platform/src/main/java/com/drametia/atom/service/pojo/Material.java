package com.drametia.atom.service.pojo;

public class Material {
}
