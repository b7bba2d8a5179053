package io.dcloud.feature.uniapp.ui.action;

/**
 * Stand-in for the uni-app engine's data of a component on a page.
 */
public class AbsComponentData {
}
