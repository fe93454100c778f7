package com.elrenor.unity;

/** Marks the activity a Unity game launches with Elrenor; nothing calls a member of it. */
public interface IElrenorUnityActivity {
}
