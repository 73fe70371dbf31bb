package com.velbevik.poi;

public class DatabaseMaintenance {
}
