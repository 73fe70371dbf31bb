package com.velbevik.poi;

public class MapFileNames {
}
