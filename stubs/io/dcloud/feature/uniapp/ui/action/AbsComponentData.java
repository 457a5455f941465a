package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app runtime's description of a component on a page; nothing reads it here. */
public class AbsComponentData {
}
