package com.velbevik.poi;

public class Itinerary {
}
