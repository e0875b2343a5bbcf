package muse.entity;

/*
	This is a collection of methods used to query for product information
*/

public interface Purchasable
{

	/**
	 * These signatures fix no call order between queryProduct and the getters.
	 */
	public String getProductCode( );
	public String getProductName( );
	public int getProductSlot( );
	public void queryProduct( String productCode );
	public String getProductData( );
	public boolean isPurchasable( );

}
