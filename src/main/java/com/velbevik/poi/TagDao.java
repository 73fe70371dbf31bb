package com.velbevik.poi;

public class TagDao {
}
