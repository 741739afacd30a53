package bravarix;

final class BuildInfo {
    private BuildInfo() {
    }

    /** {@code true} if this library runs from a release build, with a non-snapshot version in its manifest. */
    static boolean isRelease() {
        String version = BuildInfo.class.getPackage().getImplementationVersion();
        return version != null && !version.endsWith("-SNAPSHOT");
    }
}
