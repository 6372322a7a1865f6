package fr.bravetia.app;

/** @noinspection unused */
public final class RouteGeneratorBackport {
}
