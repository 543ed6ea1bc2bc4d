/*
 * Holds a single integer resource identifier constant for the app theme.
 */
package app.resource.ids;

public final class ResIds
{
    public static final int appThemeId = 2131099760;
}
