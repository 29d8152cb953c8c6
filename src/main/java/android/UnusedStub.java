package android;

/**
 * Placeholder class that FakeApplicationEntry names; it has no members.
 */
public class UnusedStub {
}
