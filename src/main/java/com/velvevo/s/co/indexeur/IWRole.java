package com.velvevo.s.co.indexeur;

public interface IWRole {
	/**
	 * The parser looks up roles by source table, code and target table, so both ends are fixed for
	 * a role.
	 */
	public IWTable hGetTableTo();

	public IWTable hGetTableFrom();
	
	public String hGetUrn();

	public String hGetId();

	/**
	 * Roles form a tree: children are reached by code and the parent through hGetPere.
	 */
	public IWRole hGetFils(String pCode);

	public IWRole hGetPere();

	/**
	 * Tag la relation en "composition", c'est à dire que les références dans une ligne de la table à laquelle s'applique ce rôle sont considérées comme faisant
	 * parties intégrantes de cette ligne : elles sont dupliquées lorsque la ligne est dupliquée.
	 */
	public void hSetComposition(boolean pComposition) throws Exception;

	public boolean hIsComposition();
}
