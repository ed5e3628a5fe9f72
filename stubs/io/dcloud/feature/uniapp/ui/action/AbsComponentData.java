// Stand-in for uni-app's component description (io.dcloud.feature.uniapp.ui.action.AbsComponentData); the project only passes it on.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
