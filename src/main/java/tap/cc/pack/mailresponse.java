/*
 * Declares an empty public class in this package with no members.
 */
package tap.cc.pack;

public class mailresponse 
{

}
