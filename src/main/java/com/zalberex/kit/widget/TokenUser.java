/*
 * Holds a name and an email plus two flags that default to true: knowUser decides whether a chip
 * click opens the popup or turns the chip back into text, and vetify picks the normal or error
 * chip view. setVetify returns this so completion can chain it.
 */
package com.zalberex.kit.widget;

public class TokenUser
{

   private String name, email;
   private boolean knowUser = true;
   private boolean vetify = true;

   public TokenUser (String name, String email)
   {

      this.name = name;
      this.email = email;
   }

   public TokenUser (String name, String email, boolean knowUser)
   {

      this.name = name;
      this.email = email;
      this.knowUser = knowUser;
   }

   public String getName ()
   {

      return name;
   }

   public void setName (String name)
   {

      this.name = name;
   }

   public String getEmail ()
   {

      return email;
   }

   public void setEmail (String email)
   {

      this.email = email;
   }

   public boolean isKnowUser ()
   {

      return knowUser;
   }

   public void setKnowUser (boolean knowUser)
   {

      this.knowUser = knowUser;
   }

   public boolean isVetify ()
   {

      return vetify;
   }

   public TokenUser setVetify (boolean vetify)
   {

      this.vetify = vetify;
      return this;
   }

   /**
    * customReplaceText checks this email-based string for emptiness.
    */
   @Override
   public String toString ()
   {

      return email;
   }
}
