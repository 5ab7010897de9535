/*
 * A checked exception that carries a numeric error code.
 */
package es.caldevo.matchpoint.utils;

public class Excepcion extends Exception {

	private final int codigo;

	public Excepcion (int codigo)
	{
		super("Error " + codigo);
		this.codigo = codigo;
	}

	public int GetCodigo ()
	{
		return codigo;
	}
}
