package pl.telrelin.ksef.pomoce;

/** para klucz wartość */
public class Para<A,B> {
	public A a;
	public B b;
	/**
	 * Both fields are public and mutable; nulls are accepted as given.
	 */
	public Para(A a, B b) { this.a = a; this.b = b; }
}
