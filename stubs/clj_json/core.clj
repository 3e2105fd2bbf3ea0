;; Stand-in for clj-json (not served by Maven Central): the two calls ixmeria makes, handed on to clojure.data.json.
(ns clj-json.core
  (:require [clojure.data.json :as json]))

(defn generate-string [obj]
  (json/write-str obj))

(defn parse-string [string keywords?]
  (json/read-str string :key-fn (if keywords? keyword identity)))
