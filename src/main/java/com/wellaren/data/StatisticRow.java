/*
 * Plain holder for one labelled, already formatted statistics value.
 */
package com.wellaren.data;

/**
 * One row of the statistics card: a label and its formatted value.
 */
public class StatisticRow {
    public String label;
    public String value;
}
