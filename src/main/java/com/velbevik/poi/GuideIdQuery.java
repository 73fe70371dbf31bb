package com.velbevik.poi;

public class GuideIdQuery {
}
