package com.velbevik.model;

/**
 * Span an opening-hours rule applies to: every day of the year, a date period, or one date.
 */
public enum RuleType {
    ALL_YEAR,
    FOR_PERIOD,
    ON_DATE
}
