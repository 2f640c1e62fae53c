/*
 * The three icon choices a like button can use: Heart, Thumb and Star.
 */
package au.com.cydaro.mycity.likebutton;

public enum IconType
{
    Heart,
    Thumb,
    Star
}
